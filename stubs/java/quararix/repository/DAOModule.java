package quararix.repository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Stand-in for the BI server's persistence module: a Hibernate session factory over H2, built from the classes
 * given to addPOJOClass. Each thread works in its own session and transaction until doCommit or doRollback.
 */
public class DAOModule implements IDAOModule {

    private final String url;
    private final List<Class<?>> pojoClasses = new ArrayList<Class<?>>();
    private final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
    private SessionFactory sessionFactory;

    public DAOModule(String url) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    public synchronized void addPOJOClass(Class<?> pojoClass) {
        pojoClasses.add(pojoClass);
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }

    private synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            Configuration cfg = new Configuration();
            cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
            cfg.setProperty("hibernate.connection.url", url);
            cfg.setProperty("hibernate.connection.username", "sa");
            cfg.setProperty("hibernate.connection.password", "");
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
            for (Class<?> c : pojoClasses) {
                cfg.addAnnotatedClass(c);
            }
            sessionFactory = cfg.buildSessionFactory();
        }
        return sessionFactory;
    }

    public Session getSession() {
        Session session = sessions.get();
        if (session == null) {
            session = getSessionFactory().openSession();
            session.beginTransaction();
            sessions.set(session);
        }
        return session;
    }

    public Object createQuery(String hql) {
        return getSession().createQuery(hql);
    }

    public void doCommit() {
        endTransaction(true);
    }

    public void doRollback() {
        endTransaction(false);
    }

    private void endTransaction(boolean commit) {
        Session session = sessions.get();
        if (session != null) {
            sessions.remove();
            try {
                if (commit) {
                    session.getTransaction().commit();
                } else {
                    session.getTransaction().rollback();
                }
            } finally {
                session.close();
            }
        }
    }

    public synchronized void close() {
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }
}
