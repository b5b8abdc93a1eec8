package quararix;

import org.junit.After;
import org.junit.BeforeClass;

/** Base of the tests that run through the booted module: each test's uncommitted work is rolled back. */
public abstract class HostTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once per test class, before its first test.
        TestHost.boot();
    }

    @After
    public void rollback() {
        // Runs after every test, so no test sees another's writes.
        Start.daoModule.doRollback();
    }
}
