package com.company.product.hypervisors.office365.discovery.core.dao;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ExchangeMailboxDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The guid and name of every stored mailbox whose guid is in the list; guids with no mailbox
     * are left out.
     */
    public List<Pair<String, String>> getNamesByGuids(List<String> guids) {
        if (guids == null || guids.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object[]> rows = sessionFactory.getCurrentSession()
                .createQuery("SELECT m.guid, m.name FROM Office365ExchangeMailbox m WHERE m.guid IN (:guids)", Object[].class)
                .setParameterList("guids", guids)
                .setReadOnly(true)
                .list();
        List<Pair<String, String>> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            result.add(new ImmutablePair<>((String) row[0], (String) row[1]));
        }
        return result;
    }
}
