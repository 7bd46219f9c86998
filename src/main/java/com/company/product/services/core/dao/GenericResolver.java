package com.company.product.services.core.dao;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.sql.JoinType;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The generic data access of the product, on Hibernate's {@link SessionFactory}: reads and writes of entities by id, by attributes (name and
 * value given in turn, a collection value matching any of its elements and a null value matching null) or by {@link Filter}, and the
 * transactions that such work runs in. The methods that take no closure run in the transaction of their caller, or in one of their own
 * when the caller has none.
 */
@Service
@Transactional(rollbackFor = Throwable.class)
public class GenericResolver {

	private static final String NAME = "name";
	private static final String UUID = "uuid";

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * Carries a checked exception of a closure through the transaction template.
	 */
	private static final class ClosureException extends RuntimeException {
		private ClosureException(Exception cause) {
			super(cause);
		}
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	// --- transactions

	private <T> T inTransaction(boolean readOnly, boolean requiresNew, ExecuteAndReturnClosure closure) throws Exception {
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setReadOnly(readOnly);
		template.setPropagationBehavior(requiresNew ? TransactionDefinition.PROPAGATION_REQUIRES_NEW : TransactionDefinition.PROPAGATION_REQUIRED);
		try {
			return template.execute(status -> {
				try {
					return closure.execute();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new ClosureException(e);
				}
			});
		} catch (ClosureException e) {
			throw (Exception) e.getCause();
		}
	}

	private static ExecuteAndReturnClosure returning(ExecuteClosure closure) {
		return new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				closure.execute();
				return null;
			}
		};
	}

	/**
	 * Runs the closure in a read-only transaction, joining the current one if there is one.
	 */
	public void read(ExecuteClosure closure) throws Exception {
		inTransaction(true, false, returning(closure));
	}

	public <T> T readAndReturn(ExecuteAndReturnClosure closure) throws Exception {
		return inTransaction(true, false, closure);
	}

	/**
	 * Runs the closure in a new read-only transaction, apart from the current one.
	 */
	public void readInNew(ExecuteClosure closure) throws Exception {
		inTransaction(true, true, returning(closure));
	}

	public <T> T readAndReturnInNew(ExecuteAndReturnClosure closure) throws Exception {
		return inTransaction(true, true, closure);
	}

	/**
	 * Runs the closure in a transaction that writes, joining the current one if there is one.
	 */
	public void write(ExecuteClosure closure) throws Exception {
		inTransaction(false, false, returning(closure));
	}

	public <T> T writeAndReturn(ExecuteAndReturnClosure closure) throws Exception {
		return inTransaction(false, false, closure);
	}

	/**
	 * Runs the closure in a new transaction that writes and commits on its own, apart from the current one.
	 */
	public void writeInNew(ExecuteClosure closure) throws Exception {
		inTransaction(false, true, returning(closure));
	}

	public <T> T writeInNewAndReturn(ExecuteAndReturnClosure closure) throws Exception {
		return inTransaction(false, true, closure);
	}

	/**
	 * Runs the closure in a transaction that writes, with the undo log of an H2 database turned off meanwhile, for large removals.
	 */
	public void runWithoutH2UndoLog(ExecuteClosure closure) throws Exception {
		write(() -> {
			boolean h2 = isH2();
			if (h2) {
				session().createNativeQuery("SET UNDO_LOG 0").executeUpdate();
			}
			try {
				closure.execute();
			} finally {
				if (h2) {
					session().createNativeQuery("SET UNDO_LOG 1").executeUpdate();
				}
			}
		});
	}

	private boolean isH2() {
		return ((SessionFactoryImplementor) sessionFactory).getJdbcServices().getDialect().getClass().getSimpleName().startsWith("H2");
	}

	// --- single entities

	/**
	 * The entity of the class with the id, or null.
	 */
	public <T> T get(Class<T> clazz, Long id) {
		return id == null ? null : session().get(clazz, id);
	}

	/**
	 * The entities of the class with the ids; ids that none has are skipped.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> get(Class<T> clazz, Collection<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<>();
		}
		return session().createCriteria(clazz).add(Restrictions.in("id", ids)).list();
	}

	/**
	 * The entity of the class with the id written as text (as volatile objects keep it), or null.
	 */
	public <T> T get(Class<T> clazz, String id) {
		return id == null || id.isBlank() ? null : get(clazz, Long.valueOf(id.trim()));
	}

	public <T> List<T> get(Class<T> clazz, Long[] ids) {
		return get(clazz, ids == null ? null : Arrays.asList(ids));
	}

	/**
	 * The entity of the class with the uuid, or null.
	 *
	 * @throws NonUniqueItemException when several have it
	 */
	@SuppressWarnings("unchecked")
	public <T> T getByUuid(Class<T> clazz, String uuid) {
		List<T> list = session().createCriteria(clazz).add(Restrictions.eq(UUID, uuid)).list();
		if (list.size() > 1) {
			throw new NonUniqueItemException(clazz.getSimpleName() + " uuid " + uuid + " is held by " + list.size() + " items");
		}
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> T getByUuidInNew(Class<T> clazz, String uuid) throws Exception {
		return readAndReturnInNew(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <R> R execute() {
				return (R) getByUuid(clazz, uuid);
			}
		});
	}

	public boolean exists(Class<?> clazz, Long id) {
		return count(criteria(clazz, null, new Object[] { "id", id }, false)) > 0;
	}

	/**
	 * Whether an entity of the class has the attributes.
	 */
	public boolean exists(Class<?> clazz, Object... attributes) {
		return count(criteria(clazz, null, attributes, false)) > 0;
	}

	/**
	 * The attached instance of the entity (or of each entity of a collection): the entity itself when the session holds it, else the
	 * entity of the same id as stored (null when its row is gone), else the entity as given when it has no id yet.
	 */
	@SuppressWarnings("unchecked")
	public <T> T reattach(T entity) {
		if (entity == null) {
			return null;
		}
		if (entity instanceof Collection) {
			List<Object> result = new ArrayList<>();
			for (Object item : (Collection<?>) entity) {
				result.add(reattach(item));
			}
			return (T) result;
		}
		Session session = session();
		if (session.contains(entity)) {
			return entity;
		}
		Object id = sessionFactory.getPersistenceUnitUtil().getIdentifier(entity);
		if (id == null) {
			return entity;
		}
		return (T) session.get(HibernateProxyHelper.getClassWithoutInitializingProxy(entity), (Serializable) id);
	}

	/**
	 * Removes the entity (or each entity of a collection) from the session, so that later changes to it are not written.
	 */
	public void detach(Object entity) {
		if (entity instanceof Collection) {
			((Collection<?>) entity).forEach(this::detach);
		} else if (entity != null && session().contains(entity)) {
			session().evict(entity);
		}
	}

	/**
	 * Loads the lazy entity or collection.
	 */
	public void initialize(Object proxyOrCollection) {
		Hibernate.initialize(proxyOrCollection);
	}

	public void flush() {
		session().flush();
	}

	// --- saving and removing

	/**
	 * Saves the new entity, or the changes of the stored one (or of each entity of a collection), and returns the instance the session
	 * holds.
	 */
	@SuppressWarnings("unchecked")
	public <T> T save(T entity) {
		if (entity instanceof Collection) {
			List<Object> result = new ArrayList<>();
			for (Object item : (Collection<?>) entity) {
				result.add(save(item));
			}
			return (T) result;
		}
		try {
			session().saveOrUpdate(entity);
			return entity;
		} catch (NonUniqueObjectException e) {
			return (T) session().merge(entity);
		}
	}

	public <T> T saveAndFlush(T entity) {
		T saved = save(entity);
		flush();
		return saved;
	}

	/**
	 * Saves the entity in a new transaction that commits on its own.
	 */
	public <T> T saveInNew(T entity) throws Exception {
		return writeInNewAndReturn(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <R> R execute() {
				return (R) save(entity);
			}
		});
	}

	/**
	 * Removes the entity, or each entity of a collection.
	 */
	public void remove(Object entity) {
		if (entity instanceof Collection) {
			((Collection<?>) entity).forEach(this::remove);
		} else if (entity != null) {
			Session session = session();
			Object attached = session.contains(entity) ? entity : reattach(entity);
			if (attached != null) {
				session.delete(attached);
			}
		}
	}

	public void remove(Object[] entities) {
		for (Object entity : entities) {
			remove(entity);
		}
	}

	/**
	 * Removes the entities of the class with the ids.
	 */
	public void remove(Class<?> clazz, Collection<Long> ids) {
		remove(get(clazz, ids));
	}

	public void removeAndFlush(Object entity) {
		remove(entity);
		flush();
	}

	/**
	 * Removes the entity in a new transaction that commits on its own.
	 */
	public void removeInNew(Object entity) throws Exception {
		writeInNew(() -> remove(entity));
	}

	public void removeAndFlushWithoutH2UndoLog(Object entity) throws Exception {
		runWithoutH2UndoLog(() -> removeAndFlush(entity));
	}

	/**
	 * Removes the entities of the class that have the attributes, and returns their number.
	 */
	public <T> int removeByAttribute(Class<T> clazz, Restriction restriction, Object... attributes) {
		List<T> entities = getMultipleByAttribute(clazz, restriction, attributes);
		remove(entities);
		return entities.size();
	}

	// --- lists by attributes

	@SuppressWarnings("unchecked")
	public <T> List<T> getAll(Class<T> clazz) {
		// once each, though an eagerly fetched collection joins several rows per entity
		return session().createCriteria(clazz).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getAllSortedBy(Class<T> clazz, String property) {
		return session().createCriteria(clazz).addOrder(Order.asc(property)).list();
	}

	/**
	 * All entities of the class, by name ignoring case.
	 */
	public <T> List<T> getAllSortedByName(Class<T> clazz) {
		return getMultipleByAttribute(clazz, Restriction.NAME_ASC_CI);
	}

	public <T> List<T> getAllSortedByNameInNew(Class<T> clazz) throws Exception {
		return readAndReturnInNew(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <R> R execute() {
				return (R) getAllSortedByName(clazz);
			}
		});
	}

	/**
	 * The entities of the class that have the attributes, by name ignoring case.
	 */
	public <T> List<T> getSortedByName(Class<T> clazz, Object... attributes) {
		return getMultipleByAttribute(clazz, Restriction.NAME_ASC_CI, attributes);
	}

	/**
	 * The entities of the class that have the attributes, shaped by the restriction (which may be null).
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getMultipleByAttribute(Class<? extends T> clazz, Restriction restriction, Object... attributes) {
		return criteria(clazz, restriction, attributes).list();
	}

	/**
	 * The first entity of the class, in the order of the restriction, that has the attributes; null when none has.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getSingleByAttribute(Class<T> clazz, Restriction restriction, Object... attributes) {
		List<T> list = criteria(clazz, restriction, attributes).setMaxResults(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The distinct values of the property over all entities of the class.
	 */
	@SuppressWarnings("unchecked")
	public <V> List<V> getUniqueValues(Class<?> clazz, String property) {
		return session().createCriteria(clazz).setProjection(Projections.distinct(Projections.property(property))).list();
	}

	// --- counts and sums

	public Integer getInstanceCount(Class<?> clazz) {
		return (int) count(session().createCriteria(clazz));
	}

	public Integer getInstanceCount(Class<?> clazz, Filter filter) {
		return (int) count(criteria(clazz, filter));
	}

	public Integer getInstanceCount(Class<?> clazz, Restriction restriction, Object... attributes) {
		return (int) count(criteria(clazz, restriction, attributes, false));
	}

	/**
	 * The number of entities of the class that have the attributes, for each combination of the values of the category properties: rows
	 * of the category values followed by the count.
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> getInstanceCountByCategories(Class<?> clazz, Restriction restriction, List<String> categories, Object... attributes) {
		ProjectionList projections = Projections.projectionList();
		for (String category : categories) {
			projections.add(Projections.groupProperty(category));
		}
		projections.add(Projections.rowCount());
		return criteria(clazz, restriction, attributes, false).setProjection(projections).list();
	}

	/**
	 * The sum of the property over the entities of the class that pass the filter (which may be null) and have the attributes; 0 when
	 * none does.
	 */
	public long getSum(Class<?> clazz, Filter filter, String property, Object... attributes) {
		Criteria criteria = criteria(clazz, null, attributes);
		if (filter != null) {
			applyCriteria(criteria, clazz, filter);
		}
		Number sum = (Number) criteria.setProjection(Projections.sum(property)).uniqueResult();
		return sum == null ? 0L : sum.longValue();
	}

	// --- search by name

	/**
	 * The entities of the class that have the attributes and whose name contains the text, ignoring case, by name.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> searchByPartialName(Class<T> clazz, String text, Object... attributes) {
		return partialName(clazz, text, attributes).list();
	}

	/**
	 * One page, from start and at most count long, of {@link #searchByPartialName}.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> searchPageByPartialName(Class<T> clazz, String text, int start, int count, Object... attributes) {
		return partialName(clazz, text, attributes).setFirstResult(start).setMaxResults(count).list();
	}

	public int countByPartialName(Class<?> clazz, String text, Object... attributes) {
		Criteria criteria = criteria(clazz, null, attributes);
		if (text != null) {
			criteria.add(Restrictions.ilike(NAME, text, MatchMode.ANYWHERE));
		}
		return (int) count(criteria);
	}

	private Criteria partialName(Class<?> clazz, String text, Object[] attributes) {
		Criteria criteria = criteria(clazz, Restriction.NAME_ASC_CI, attributes);
		if (text != null) {
			criteria.add(Restrictions.ilike(NAME, text, MatchMode.ANYWHERE));
		}
		return criteria;
	}

	/**
	 * The entities of the class whose property contains the text, ignoring case, by name.
	 */
	public <T> List<T> searchByPartialSortedByName(Class<T> clazz, String property, String text) {
		return searchSortedByName(clazz, property, text, MatchMode.ANYWHERE);
	}

	/**
	 * The entities of the class whose property starts with the text, ignoring case, by name.
	 */
	public <T> List<T> searchByStartingSortedByName(Class<T> clazz, String property, String text) {
		return searchSortedByName(clazz, property, text, MatchMode.START);
	}

	/**
	 * The entities of the class whose property ends with the text, ignoring case, by name.
	 */
	public <T> List<T> searchByEndingSortedByName(Class<T> clazz, String property, String text) {
		return searchSortedByName(clazz, property, text, MatchMode.END);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> searchSortedByName(Class<T> clazz, String property, String text, MatchMode mode) {
		return criteria(clazz, Restriction.NAME_ASC_CI, new Object[0]).add(Restrictions.ilike(property, text, mode)).list();
	}

	// --- lists by filter

	/**
	 * The page of the entities of the class that the filter selects, with the number of all that it selects.
	 */
	@SuppressWarnings("unchecked")
	public <T> ListResult<T> getList(Class<T> clazz, Filter filter) {
		long total = count(criteria(clazz, filter));
		return new ListResult<>(total, page(criteria(clazz, filter), filter).list());
	}

	/**
	 * The page of the entities of the class that the filter selects, without counting them all: the total is the size of the page.
	 */
	@SuppressWarnings("unchecked")
	public <T> ListResult<T> getListNoTotalCount(Class<T> clazz, Filter filter) {
		List<T> list = page(criteria(clazz, filter), filter).list();
		return new ListResult<>(list.size(), list);
	}

	/**
	 * The ids of the page of the entities of the class that the filter selects, with the number of all that it selects.
	 */
	@SuppressWarnings("unchecked")
	public ListResult<Long> getIdList(Class<?> clazz, Filter filter) {
		long total = count(criteria(clazz, filter));
		List<Long> ids = page(criteria(clazz, filter), filter).setProjection(Projections.id()).list();
		return new ListResult<>(total, ids);
	}

	@SuppressWarnings("unchecked")
	public ListResult<Long> getIdListNoTotalCount(Class<?> clazz, Filter filter) {
		List<Long> ids = page(criteria(clazz, filter), filter).setProjection(Projections.id()).list();
		return new ListResult<>(ids.size(), ids);
	}

	// --- iteration

	/**
	 * Hands each entity of the class to the callback, loading them as it goes.
	 */
	public <T> void iterateAll(Class<T> clazz, IteratorCallback<T> callback) {
		iterate(session().createCriteria(clazz), callback);
	}

	public <T> void iterateAllSortedByName(Class<T> clazz, IteratorCallback<T> callback) {
		iterate(criteria(clazz, Restriction.NAME_ASC_CI, new Object[0]), callback);
	}

	public <T> void iterateMultipleByAttribute(Class<T> clazz, IteratorCallback<T> callback, Restriction restriction, Object... attributes) {
		iterate(criteria(clazz, restriction, attributes), callback);
	}

	public <T> void iterateMultipleByFilter(Class<T> clazz, IteratorCallback<T> callback, Filter filter) {
		iterate(page(criteria(clazz, filter), filter), callback);
	}

	@SuppressWarnings("unchecked")
	private <T> void iterate(Criteria criteria, IteratorCallback<T> callback) {
		try (ScrollableResults results = criteria.scroll(ScrollMode.FORWARD_ONLY)) {
			while (results.next()) {
				callback.process((T) results.get(0));
			}
		}
	}

	// --- building criteria

	private Criteria criteria(Class<?> clazz, Restriction restriction, Object[] attributes) {
		return criteria(clazz, restriction, attributes, true);
	}

	/**
	 * The criteria of the attributes, shaped by the restriction; without its order and maximum when not ordered, for counts.
	 */
	private Criteria criteria(Class<?> clazz, Restriction restriction, Object[] attributes, boolean ordered) {
		if (attributes.length % 2 != 0) {
			throw new IllegalArgumentException("Attributes must come as names and values: " + attributes.length);
		}
		Criteria criteria = session().createCriteria(clazz);
		boolean ignoreCase = false;
		Junction junction = Restrictions.conjunction();
		if (restriction != null) {
			for (String alias : restriction.getAliases()) {
				criteria.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
			}
			if (restriction.isDisjunction()) {
				junction = Restrictions.disjunction();
			}
			ignoreCase = restriction.isIgnoreCaseEq();
		}
		if (restriction != null && ordered) {
			for (Restriction.Order order : restriction.getOrders()) {
				Order hibernateOrder = order.isAscending() ? Order.asc(order.getProperty()) : Order.desc(order.getProperty());
				criteria.addOrder(order.isIgnoreCase() ? hibernateOrder.ignoreCase() : hibernateOrder);
			}
			if (restriction.getMaxResults() != null) {
				criteria.setMaxResults(restriction.getMaxResults());
			}
		}
		for (int i = 0; i < attributes.length; i += 2) {
			junction.add(attribute((String) attributes[i], attributes[i + 1], ignoreCase));
		}
		if (attributes.length > 0) {
			criteria.add(junction);
		}
		return criteria;
	}

	private static Criterion attribute(String property, Object value, boolean ignoreCase) {
		if (value == null) {
			return Restrictions.isNull(property);
		}
		if (value instanceof Collection) {
			Collection<?> values = (Collection<?>) value;
			return values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(property, values);
		}
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			return values.length == 0 ? Restrictions.sqlRestriction("1=0") : Restrictions.in(property, values);
		}
		if (ignoreCase && value instanceof String) {
			return Restrictions.eq(property, value).ignoreCase();
		}
		return Restrictions.eq(property, value);
	}

	private Criteria criteria(Class<?> clazz, Filter filter) {
		Criteria criteria = session().createCriteria(clazz);
		if (filter != null) {
			applyCriteria(criteria, clazz, filter);
		}
		return criteria;
	}

	private void applyCriteria(Criteria criteria, Class<?> clazz, Filter filter) {
		List<String> aliases = new ArrayList<>(filter.getAliases());
		for (FilterCriterion criterion : filter.getCriteria()) {
			collectAssociations(clazz, criterion, aliases);
		}
		for (String alias : aliases) {
			criteria.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
		}
		for (FilterCriterion criterion : filter.getCriteria()) {
			criteria.add(toCriterion(clazz, criterion));
		}
		if (filter.isUniqueResults()) {
			criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		}
	}

	/**
	 * Adds to the aliases the associations that the criterion's properties go through, so that their properties can be named.
	 */
	private void collectAssociations(Class<?> clazz, FilterCriterion criterion, List<String> aliases) {
		if (criterion.getCriteria() != null) {
			for (FilterCriterion child : criterion.getCriteria()) {
				collectAssociations(clazz, child, aliases);
			}
		}
		String name = criterion.getName();
		if (name == null || !name.contains(".")) {
			return;
		}
		String first = name.substring(0, name.indexOf('.'));
		if (aliases.contains(first)) {
			return;
		}
		ClassMetadata metadata = sessionFactory.getClassMetadata(clazz);
		if (metadata != null && Arrays.asList(metadata.getPropertyNames()).contains(first)) {
			Type type = metadata.getPropertyType(first);
			if (type.isAssociationType()) {
				aliases.add(first);
			}
		}
	}

	private static Criterion toCriterion(Class<?> clazz, FilterCriterion criterion) {
		String name = criterion.getName();
		Object value = enumOfOrdinal(clazz, name, criterion.getValue());
		List<Object> values = criterion.getValues() == null ? null
				: criterion.getValues().stream().map(v -> enumOfOrdinal(clazz, name, v)).collect(Collectors.toList());
		switch (criterion.getType()) {
			case EQ:
				return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value);
			case NEQ:
				// an unset property differs from any value (an ordinary role has no type); a collection names the values to differ from
				if (value instanceof Collection) {
					return inValues(null, value).isEmpty() ? Restrictions.sqlRestriction("1=1")
							: Restrictions.or(Restrictions.not(Restrictions.in(name, inValues(null, value))), Restrictions.isNull(name));
				}
				return value == null ? Restrictions.isNotNull(name) : Restrictions.or(Restrictions.ne(name, value), Restrictions.isNull(name));
			case IEQ:
				return Restrictions.eq(name, value).ignoreCase();
			case INEQ:
				return Restrictions.not(Restrictions.eq(name, value).ignoreCase());
			case GT:
				return Restrictions.gt(name, value);
			case GTE:
				return Restrictions.ge(name, value);
			case LT:
				return Restrictions.lt(name, value);
			case LTE:
				return Restrictions.le(name, value);
			case IN:
				return inValues(values, value).isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, inValues(values, value));
			case NIN:
				return inValues(values, value).isEmpty() ? Restrictions.sqlRestriction("1=1") : Restrictions.not(Restrictions.in(name, inValues(values, value)));
			case NULL:
				return Restrictions.isNull(name);
			case NOT_NULL:
				return Restrictions.isNotNull(name);
			case LIKE:
				return Restrictions.like(name, String.valueOf(value), MatchMode.ANYWHERE);
			case ILIKE:
				return Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE);
			case INOTLIKE:
				return Restrictions.not(Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE));
			case ISTARTWITH:
				return Restrictions.ilike(name, String.valueOf(value), MatchMode.START);
			case IENDWITH:
				return Restrictions.ilike(name, String.valueOf(value), MatchMode.END);
			case BETWEEN:
				return Restrictions.between(name, values.get(0), values.get(1));
			case AND:
			case OR:
				Junction junction = criterion.getType() == FilterCriterion.TYPE.AND ? Restrictions.conjunction() : Restrictions.disjunction();
				for (FilterCriterion child : criterion.getCriteria() == null ? Collections.<FilterCriterion>emptyList() : criterion.getCriteria()) {
					junction.add(toCriterion(clazz, child));
				}
				return junction;
			default:
				throw new IllegalArgumentException("Unsupported comparison: " + criterion.getType());
		}
	}

	/**
	 * The constant of an enum property that callers name by its ordinal (enum properties are stored by ordinal), else the value.
	 */
	private static Object enumOfOrdinal(Class<?> clazz, String name, Object value) {
		if (!(value instanceof Integer) || name == null || name.contains(".")) {
			return value;
		}
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Class<?> type = c.getDeclaredField(name).getType();
				Object[] constants = type.getEnumConstants();
				int ordinal = (Integer) value;
				return constants != null && ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : value;
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		return value;
	}

	private static Collection<?> inValues(List<Object> values, Object value) {
		if (values != null) {
			return values;
		}
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return value == null ? Collections.emptyList() : Collections.singletonList(value);
	}

	private static Criteria page(Criteria criteria, Filter filter) {
		if (filter == null) {
			return criteria;
		}
		for (int i = 0; i < filter.getSorts().size(); i++) {
			String property = filter.getSorts().get(i);
			boolean ascending = i >= filter.getSortsAsc().size() || !Boolean.FALSE.equals(filter.getSortsAsc().get(i));
			criteria.addOrder(ascending ? Order.asc(property) : Order.desc(property));
		}
		if (filter.getStart() != null) {
			criteria.setFirstResult(filter.getStart());
		}
		if (filter.getCount() != null) {
			criteria.setMaxResults(filter.isUseUnlimitedCount() ? filter.getCount() : Math.min(filter.getCount(), Filter.MAX_COUNT));
		} else if (!filter.isUseUnlimitedCount()) {
			criteria.setMaxResults(Filter.MAX_COUNT);
		}
		return criteria;
	}

	private static long count(Criteria criteria) {
		Number count = (Number) criteria.setProjection(Projections.rowCount()).uniqueResult();
		return count == null ? 0L : count.longValue();
	}
}
