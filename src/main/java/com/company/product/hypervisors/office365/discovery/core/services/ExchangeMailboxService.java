/*
 * Keeps Exchange mailbox records for a discovery item in step with the user and group objects read
 * from Microsoft Graph, and answers lookups, counts and size sums over those records. Every query
 * passes attribute names and values to gr and turns any Throwable into
 * Office365DiscoveryServiceException. Both discover overloads follow the same order: log, reject
 * objects without an id or mail, look up by discovery item and guid, take an exclusive lock,
 * refresh one cached flag through Graph, copy fields, and save inside gr.write. The lock is
 * released in finally, and a single static lock owner is shared by all calls.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.dao.ExchangeMailboxDao;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverMailboxRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExchangeMailboxService {
    
    
    
    /**
     * Receives the start, end and warning messages of discovery; its logger and exception logger
     * are also handed to the Graph service through LoggerInfo.
     */
    @Autowired
    @Qualifier(value = "AlerterDiscovery")
    private Alerter alerter;
    
    /**
     * Used for the reflective dump of Graph objects, and only when GlobalSettingsService reports
     * debug mode; its logger also goes into LoggerInfo.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    
    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    @Autowired
    private ExchangeMailboxDao exchangeMailboxDao;
    
    /**
     * One owner for every lock this class takes, whether the lock targets a stored mailbox
     * instance or a string key built by createLockUuid.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 Exchange mailbox service");

    
    /**
     * retrieves mailboxes of given discovery item ordered by name
     * @param di - Office365 discovery item
     * @return list of ExchangeMailbox objects
     * @throws Office365DiscoveryServiceException 
     */
    public List<ExchangeMailbox> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            // Results come back sorted by Restriction.NAME_ASC_CI; any Throwable, Errors included,
            // reaches the caller as the one checked exception type.
            return gr.getMultipleByAttribute(ExchangeMailbox.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
    
    /**
     * retrieves mailboxes of given type group ordered by name
     * @param typeGroup - Office365 type group
     * @return list of ExchangeMailbox objects
     */
    public List<ExchangeMailbox> getByTypeGroup(Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
        try {
            // Same pattern as getByDiscoveryItem, but filtered on the "office365TypeGroup"
            // attribute instead of "discoveryItem".
            return gr.getMultipleByAttribute(ExchangeMailbox.class, Restriction.NAME_ASC_CI, "office365TypeGroup", typeGroup);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
    
    
    /**
     * retrieves instances of ExchangeMailbox given by GUID list
     * @param guidList - list of GUID of ExchangeMailbox objects
     * @return list of ExchangeMailbox objects
     */
    public List<ExchangeMailbox> getByGuids(final List<String> guidList) throws Office365DiscoveryServiceException {
        try {
            // The whole list is passed as the value of "guid", and no restriction is given, so no
            // sort order is requested.
            return gr.getMultipleByAttribute(ExchangeMailbox.class, null, "guid", guidList);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
    
    /**
     * Searches for instance of ExchangeMailbox for given discovery item and guid
     * @param di - Office365 discovery item
     * @param guid - GUID of instance
     * @return - ExchangeMailbox instance or null
     * @throws Office365DiscoveryServiceException 
     */
    public ExchangeMailbox getByDiscoveryItemAndGuid(Office365DiscoveryItem di, String guid) throws Office365DiscoveryServiceException {
        try {
            // Both attributes must match; per the method's contract the result is null when
            // nothing matches.
            return gr.getSingleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di, "guid", guid);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * return number of mailboxes associated with given discovery item
     * @param di - discovery item
     * @return number of mailboxes
     * @throws Office365DiscoveryServiceException 
     */
    public int getMailboxCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            // Counts with the same "discoveryItem" criterion that getByDiscoveryItem uses for its
            // list.
            return gr.getInstanceCount(ExchangeMailbox.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
     
    /**
     * Sums "size" over the item's mailboxes, leaving out any row whose size is not greater than
     * CommonConstants.NO_DATA, so placeholder sizes do not reduce the total.
     */
    public long getMailboxesSize(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            Filter filter = Filter.create(FilterCriterion.create("size", FilterCriterion.TYPE.GT, CommonConstants.NO_DATA)); 
            return gr.getSum(ExchangeMailbox.class,filter,"size", "discoveryItem", di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
    

    
    /**
     * This method sets the condition to a mailbox.
     * @param mailbox
     * @param condition
     * @throws Office365DiscoveryServiceException 
     */
    public void setCondition(final ExchangeMailbox mailbox, final Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
        
        try {
            
            // The passed object is changed before saving, so if the save throws, the caller's
            // instance already carries the new condition.
            mailbox.setCondition(condition);
            gr.save(mailbox);
            
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
        
    }
    
   
    

    
    /**
     * This method is invoked at the beginning of the discover of an Office365DiscoveryItem.
     * It creates a mailbox if not already existing for the physical mailbox retrieved from the cloud hosting.
     * @param request - call transferring data, tenant, mailbox, and similar required data
     * @return instance of Mailbox or null
     * @throws Office365DiscoveryServiceException
     */
    @SuppressWarnings("resource")
    public ExchangeMailbox discover(final DiscoverMailboxRequest request) throws Office365DiscoveryServiceException {
        
        // Stays null until a lock is requested, so the early returns below never reach unlock; the
        // retry path sets it back to null after unlocking so finally does not release it a second
        // time.
        LockResult lock = null;
        
        try {
            
            Office365DiscoveryItem di = request.getDi();
            User physicalMailbox = request.getPhysicalMailbox();
            ExchangeMailbox.MAILBOX_TYPE mailboxType = request.getMailboxType();
            
            String displayName = physicalMailbox.getDisplayName();
            
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", 
                    displayName, Office365Utils.getClassName(physicalMailbox));
            
            // The full reflective dump of the Graph user goes to the dump alerter only in debug
            // mode.
            if(GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", 
                        Office365Utils.getClassName(physicalMailbox), 
                        ReflectionToStringBuilder.toString(physicalMailbox, ToStringRecursiveStyle.getInstance()));
            }
           
            // Without a Graph id the object cannot be matched to a stored guid, so nothing is
            // stored and null is returned.
            if(physicalMailbox.getId() == null || physicalMailbox.getId().isEmpty()) {
                alerter.l7warn("office365.services.discovery.item.no.id", 
                        displayName, Office365Utils.getClassName(physicalMailbox));
                return null;
            }
            
            // A user without a mail address is skipped with a warning and null; no record is
            // created or changed.
            if(physicalMailbox.getMail() == null) {
                alerter.l7warn("office365.services.discovery.mailbox.no.mailbox", displayName);
                return null;
            }
            
            // Matching uses the pair of di and the Graph id stored as "guid"; more than one match
            // is reported as duplicates, and null is returned without touching either record.
            List<ExchangeMailbox> candidates = gr.getMultipleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di, "guid", physicalMailbox.getId());
            if (candidates.size() > 1) {
                alerter.l7warn("office365.services.discovery.item.duplicates", 
                        Office365Utils.getPluralClassName(physicalMailbox), physicalMailbox.getId());
                return null;
            }
            
            // A new ExchangeMailbox has a null id, and the rest of the method uses that null id to
            // mean "not yet stored".
            ExchangeMailbox mailbox = candidates.size() == 1 ? candidates.get(0) : new ExchangeMailbox();
            
            if (mailbox.getId() != null) {
                // stored mailbox is locked as an instance, a new one by its guid and discovery item id
                lock = lockService.lock(LockRequest.exclusive(mailbox, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                // For Graph id "abc" and a discovery item with id 42 the key is "abc_42", so
                // concurrent discoveries of the same new mailbox contend for the same lock.
                String lockUuid = createLockUuid(di, physicalMailbox);
                LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
                // After the key lock is granted, the lookup is repeated because another discovery
                // may have saved the record in between; if so, the key lock is released and the
                // method recurses so the stored-instance locking branch is taken.
                if (!lock.notGranted() && !gr.getMultipleByAttribute(ExchangeMailbox.class, null,
                        "discoveryItem", di, "guid", physicalMailbox.getId()).isEmpty()) {
                    lockService.unlock(lock);
                    lock = null;
                    return discover(request);
                }
            }
              
            // When the lock is refused, the mailbox is returned unchanged, either the stored
            // record or a fresh object with a null id that was never saved.
            if(lock.notGranted()) {
                alerter.l7warn("office365.services.discovery.item.cannot.lock",
                        displayName, Office365Utils.getClassName(physicalMailbox),
                        Office365Utils.getClassName(physicalMailbox), LockUtils.getBlockingActivity(lock, gr));
                return mailbox;
            }
            
            
            // detect whether graph API are NOT restricted for a mailbox that is already stored. 
            if(mailbox.getId() != null && mailbox.isRestNotSupported()) {
                LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode());
                try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mailbox, loggerInfo)) {
                    boolean restNotSupported = !exchangeGraphService.isMailboxEnabledForRestApi(mailbox.getGuid());
                    mailbox.setRestNotSupported(restNotSupported);
                    gr.save(mailbox);
                }    
            }
            
            
                      
            /*
             * declare mailboxType unsupported when mailbox type is unknown
             */   
            if(mailboxType == null || !Office365Utils.isSupportedMailboxType(mailboxType)) {
                
                if(mailboxType != null) {
                    alerter.l7warn("office365.services.discovery.mailbox.not.supported.mailbox.type",displayName, mailboxType, mailboxType.getValue());
                } 
                else {
                    alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.mailbox.no.type",displayName);
                }
                
                /* a not yet stored mailbox of unsupported type is not created
                 */
                if(mailbox.getId() == null) {
                    return null;
                } 
    

                // Only the type is written here; the other stored fields keep their old values,
                // and the caller gets null even though the record exists.
                if(mailboxType != null) {
                    mailbox.setMailboxType(mailboxType);
                    gr.save(mailbox);
                    return null;
                } 
                          
                
                // Reached only with a null type, so the stored mailbox type is left as it was.
                if(Office365Utils.hasLicense(physicalMailbox)){
                    mailbox.setIgnoreLicenseCounting(ExchangeUtils.shouldIgnoreLicenseCounting(physicalMailbox));
                    gr.save(mailbox);
                    return null;
                }
                

            }
            
            // Guid, initial size, REST flag and added timestamp are set only on first discovery,
            // so later runs keep the original added date and size.
            if(mailbox.getId() == null) {
                mailbox.setGuid(physicalMailbox.getId())
                   .setSize(mailbox.getAllocatedKb())
                   .setRestNotSupported(false)
                   .setAdded(request.getTimestamp());
            }
            
            // The discovery item and type group are overwritten on every run, so a mailbox follows
            // the type group given by the latest request.
            mailbox
                .setDiscoveryItem(request.getDi())
                .setOffice365TypeGroup(request.getTypeGroup());

            // Every successful discovery resets the condition to NORMAL, replacing any value set
            // earlier through setCondition.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            
            mailbox.setCondition(condition);
            
            // The Graph user type string is mapped to the enum through fromValue.
            ExchangeMailbox.USER_TYPE userType = ExchangeMailbox.USER_TYPE.fromValue(physicalMailbox.getUserType());
            
            // These fields are copied from Graph on every run, and the values are passed on as
            // they are, including nulls.
            mailbox
                .setName(physicalMailbox.getDisplayName())
                .setGivenName(physicalMailbox.getGivenName())
                .setJobTitle(physicalMailbox.getJobTitle())
                .setMail(physicalMailbox.getMail())
                .setMobilePhone(physicalMailbox.getMobilePhone())
                .setOfficeLocation(physicalMailbox.getOfficeLocation())
                .setPreferredLanguage(physicalMailbox.getPreferredLanguage())
                .setSurname(physicalMailbox.getSurname())
                .setUserPrincipalName(physicalMailbox.getUserPrincipalName())
                .setUpdated(request.getTimestamp())
                .setHasLicense(Office365Utils.hasLicense(physicalMailbox))
                .setIgnoreLicenseCounting(ExchangeUtils.shouldIgnoreLicenseCounting(physicalMailbox))
                .setUserType(userType)
                .setOwnerType(Office365Constants.OWNER_TYPE.USER);
            
            
            // The incoming type wins when present; with no incoming type, a stored type is kept,
            // and a mailbox with neither gets USER. For example, null incoming and stored SHARED
            // keeps SHARED, while null and null gives USER.
            if ((mailboxType != null) || (mailbox.getMailboxType() == null) ){
            	mailbox.setMailboxType(mailboxType != null ? mailboxType : ExchangeMailbox.MAILBOX_TYPE.USER);
            }
            

            // The save and the end message run together in the callback given to gr.write, and the
            // message is logged only after the save returns normally.
            gr.write(() -> {
                gr.save(mailbox);
                
                alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", 
                        displayName, Office365Utils.getClassName(physicalMailbox), mailbox.toString());
            });
            
            // Returned while the lock is still held; finally releases it after this value is
            // computed.
            return mailbox;
            
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
        
    }
    
    /**
     * Handles Graph groups in the same way as users, but with no mailbox type check. The cached
     * flag refreshed here is hasNoMember instead of the REST flag, and the owner, user and mailbox
     * types are fixed to group values.
     */
    @SuppressWarnings("resource")
    public ExchangeMailbox discover(final DiscoverGroupMailboxRequest request) throws Office365DiscoveryServiceException {
        
        LockResult lock = null;
        
        try {
            
            Office365DiscoveryItem di = request.getDi();
            Group physicalMailbox = request.getPhysicalMailbox();
            
            String displayName = physicalMailbox.getDisplayName();
            
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", 
                    displayName, Office365Utils.getClassName(physicalMailbox));
            
            if(GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", 
                        Office365Utils.getClassName(physicalMailbox), 
                        ReflectionToStringBuilder.toString(physicalMailbox, ToStringRecursiveStyle.getInstance()));
            }
            
            // A group without an id cannot be matched to a stored guid, so null is returned and
            // nothing is stored.
            if(physicalMailbox.getId() == null || physicalMailbox.getId().isEmpty()) {
                alerter.l7warn("office365.services.discovery.item.no.id", 
                        displayName, Office365Utils.getClassName(physicalMailbox));
                return null;
            }
            
            // A group without a mail address has no mailbox, so it is skipped with a warning.
            if(physicalMailbox.getMail() == null) {
                alerter.l7warn("office365.services.discovery.mailbox.no.mailbox", displayName);
                return null;
            }
            
            // Uses the same (di, guid) matching and duplicate rule as the user overload.
            List<ExchangeMailbox> candidates = gr.getMultipleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di, "guid", physicalMailbox.getId());
            if (candidates.size() > 1) {
                alerter.l7warn("office365.services.discovery.item.duplicates", 
                        Office365Utils.getPluralClassName(physicalMailbox), physicalMailbox.getId());
                return null;
            }
            
            ExchangeMailbox mailbox = candidates.size() == 1 ? candidates.get(0) : new ExchangeMailbox();
            
            if (mailbox.getId() != null) {
                // stored mailbox is locked as an instance, a new one by its guid and discovery item id
                lock = lockService.lock(LockRequest.exclusive(mailbox, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                String lockUuid = createLockUuid(di, physicalMailbox);
                LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                // Uses the same recheck after the lock as the user overload; if the record
                // appeared meanwhile, the method recurses into the stored-instance branch.
                lock = lockService.lock(lockRequest);
                if (!lock.notGranted() && !gr.getMultipleByAttribute(ExchangeMailbox.class, null,
                        "discoveryItem", di, "guid", physicalMailbox.getId()).isEmpty()) {
                    lockService.unlock(lock);
                    lock = null;
                    return discover(request);
                }
            }
              
            // A refused lock returns the mailbox unchanged, which may be an unsaved object with a
            // null id.
            if(lock.notGranted()) {
                alerter.l7warn("office365.services.discovery.item.cannot.lock",
                        displayName, Office365Utils.getClassName(physicalMailbox),
                        Office365Utils.getClassName(physicalMailbox), LockUtils.getBlockingActivity(lock, gr));
                return mailbox;
            }
            
            
            // detect whether a group mailbox that is already stored has members again. 
            if(mailbox.getId() != null && mailbox.isHasNoMember()) {
                LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode());
                try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mailbox, loggerInfo)) {
                    boolean hasNoMember = !exchangeGraphService.isGroupContainsMember(mailbox.getGuid());
                    mailbox.setHasNoMember(hasNoMember);
                    gr.save(mailbox);
                }    
            }

            // A newly created group starts as having members, and its size and added timestamp are
            // set once.
            if(mailbox.getId() == null) {
                mailbox.setGuid(physicalMailbox.getId())
                   .setHasNoMember(false)
                   .setSize(mailbox.getAllocatedKb())
                   .setAdded(request.getTimestamp());
            }
            
            mailbox
                .setDiscoveryItem(request.getDi())
                .setOffice365TypeGroup(request.getTypeGroup());
            
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            
            mailbox.setCondition(condition);
           
            // Group records take their given name from the display name and their user principal
            // name from the mail nickname. A licence is always assumed, and the user, owner and
            // mailbox types are fixed to group values on every run.
            mailbox
                .setName(physicalMailbox.getDisplayName())
                .setGivenName(physicalMailbox.getDisplayName())
                .setMail(physicalMailbox.getMail())
                .setPreferredLanguage(physicalMailbox.getPreferredLanguage())
                .setUserPrincipalName(physicalMailbox.getMailNickname())
                .setUpdated(request.getTimestamp())
                .setHasLicense(true)
                .setUserType(ExchangeMailbox.USER_TYPE.MEMBER)
                .setOwnerType(Office365Constants.OWNER_TYPE.GROUP)
                .setMailboxType(ExchangeMailbox.MAILBOX_TYPE.GROUP)
                .setIgnoreLicenseCounting(false);
            
            gr.write(() -> {
                gr.save(mailbox);
                
                alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", 
                        displayName, Office365Utils.getClassName(physicalMailbox), mailbox.toString());
            });
            
            return mailbox;
            
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
        
    }
    
    /**
     * Uses the same key format as the Group overload; overloads exist because User and Group share
     * no common parameter type here.
     */
    private String createLockUuid(Office365DiscoveryItem di, User physicalMailbox) {
        return physicalMailbox.getId()+"_"+di.getId();
    }
    
    private String createLockUuid(Office365DiscoveryItem di, Group physicalMailbox) {
        return physicalMailbox.getId()+"_"+di.getId();
    }
    

    /**
     * Looks up by guid alone, across all discovery items, and returns the owning discovery item
     * id, or null when no mailbox has that guid.
     */
    public Long detectSourceAccount(String itemGuid) throws Office365DiscoveryServiceException {
        try {
            ExchangeMailbox item = gr.getSingleByAttribute(ExchangeMailbox.class, null, "guid", itemGuid);
            return item != null ? item.getDiscoveryItem().getId() : null;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public Long detectSourceAccountByMailboxId(Long mailboxId) throws Office365DiscoveryServiceException {
        try {
            // A null id returns null before any query is made.
            if (mailboxId == null) {
                return null;
            }
            ExchangeMailbox item = gr.get(ExchangeMailbox.class, mailboxId);
            // Null is also returned when the record is missing or has no discovery item.
            return item != null && item.getDiscoveryItem() != null ? item.getDiscoveryItem().getId() : null;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
    
    /**
     * Not limited to one discovery item, unlike getByDiscoveryItemAndGuid.
     */
    public ExchangeMailbox getMailboxByGuid(String guid) throws Office365DiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(ExchangeMailbox.class, null, "guid", guid);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public List<Pair<String,String>> getNamesByGuids(List<String> guids) {
        // Goes to the dao directly, without the try/catch the other methods use, so its exceptions
        // reach the caller unwrapped.
        return exchangeMailboxDao.getNamesByGuids(guids);
    }
}
