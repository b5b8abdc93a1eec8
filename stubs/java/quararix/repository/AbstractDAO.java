package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Stand-in for the BI server's Hibernate DAO base: load, save, update, delete and named queries with positional
 * parameters, in the session of the current thread.
 */
public abstract class AbstractDAO<T, ID extends Serializable> {

    protected IDAOModule daoModule;
    private final Class<T> entityClass;

    @SuppressWarnings("unchecked")
    protected AbstractDAO(IDAOModule daoModule) {
        this.daoModule = daoModule;
        this.entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public T load(ID id) {
        return id == null ? null : daoModule.getSession().get(entityClass, id);
    }

    public void save(T entity) {
        daoModule.getSession().save(entity);
        daoModule.getSession().flush();
    }

    public void update(T entity) {
        daoModule.getSession().merge(entity);
        daoModule.getSession().flush();
    }

    public void delete(T entity) {
        if (entity != null) {
            Session session = daoModule.getSession();
            session.delete(session.contains(entity) ? entity : session.merge(entity));
            session.flush();
        }
    }

    public void deleteAll(Collection<T> entities) {
        for (T entity : new ArrayList<T>(entities)) {
            delete(entity);
        }
    }

    public void deleteById(ID id) {
        delete(load(id));
    }

    @SuppressWarnings("unchecked")
    public List<T> findAll() {
        return new ArrayList<T>(daoModule.getSession().createQuery("from " + entityClass.getSimpleName()).list());
    }

    protected List<T> findByNamedQuery(String name, Object... params) {
        return new ArrayList<T>(namedQuery(name, params).list());
    }

    protected T findByNamedQueryUnique(String name, Object... params) {
        return namedQuery(name, params).uniqueResult();
    }

    @SuppressWarnings("unchecked")
    private Query<T> namedQuery(String name, Object... params) {
        Query<T> query = daoModule.getSession().getNamedQuery(name);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i, params[i]);
        }
        return query;
    }
}
