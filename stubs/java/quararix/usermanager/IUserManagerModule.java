package quararix.usermanager;

import quararix.user.IUser;

/**
 * Stand-in for the BI server's user manager.
 */
public interface IUserManagerModule {
    void assertCurFunctionAccessible(String funcId);

    IUser getCurrentUser();
}
