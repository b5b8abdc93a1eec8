package quararix.repository;

import org.hibernate.Session;

/**
 * Stand-in for the BI server's persistence module (Hibernate session, configuration and transactions).
 */
public interface IDAOModule {
    void addPOJOClass(Class<?> pojoClass);

    Object createQuery(String hql);

    void doCommit();

    void doRollback();

    Session getSession();
}
