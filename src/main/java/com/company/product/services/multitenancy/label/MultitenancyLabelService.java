package com.company.product.services.multitenancy.label;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.label.model.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, renames, orders and removes tenant labels, and resolves the labels a tenant is tagged
 * with.
 */
@Service
public class MultitenancyLabelService {

    @Autowired
    private GenericResolver gr;

    /**
     * A new label goes after the existing ones unless a position is given.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Label create(String name, Integer position) throws MultitenancyServiceException {
        try {
            Integer newPosition = position != null ? position : nextPosition();
            Label label = new Label().setName(name).setPosition(newPosition);
            gr.saveAndFlush(label);
            return label;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    private int nextPosition() {
        int next = 0;
        for (Label existing : gr.getAll(Label.class)) {
            if (existing.getPosition() != null && existing.getPosition() >= next) {
                next = existing.getPosition() + 1;
            }
        }
        return next;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void update(Label label, String name) throws MultitenancyServiceException {
        try {
            Label stored = gr.reattach(label);
            stored.setName(name);
            gr.saveAndFlush(stored);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Labels with an id are updated (name and position), the others created.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void createOrUpdate(Collection<Label> labels) throws MultitenancyServiceException {
        try {
            for (Label label : labels) {
                Label stored = label.getId() != null ? gr.get(Label.class, label.getId()) : null;
                if (stored == null) {
                    gr.saveAndFlush(new Label().setName(label.getName()).setPosition(label.getPosition()));
                } else {
                    stored.setName(label.getName()).setPosition(label.getPosition());
                    gr.saveAndFlush(stored);
                }
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Label label) throws MultitenancyServiceException {
        try {
            gr.remove(gr.reattach(label));
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * The labels a tenant is tagged with after an edit, in the requested order: each (id, name)
     * pair names an existing label by id, or a new label by name, which is created.
     */
    public List<Label> syncLabels(List<Pair<Long, String>> requested, List<Label> current) throws MultitenancyServiceException {
        List<Label> result = new ArrayList<Label>(requested.size());
        for (Pair<Long, String> pair : requested) {
            Label label = pair.getOne() != null ? gr.get(Label.class, pair.getOne()) : null;
            if (label == null) {
                label = create(pair.getTwo(), null);
            }
            result.add(label);
        }
        return result;
    }
}
