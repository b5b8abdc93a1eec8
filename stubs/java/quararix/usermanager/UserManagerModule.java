package quararix.usermanager;

import quararix.user.IUser;

/**
 * Stand-in for the BI server's user manager: one signed-in user, an administrator, who may use every function.
 */
public class UserManagerModule implements IUserManagerModule {

    private final IUser user = new IUser() {
        public String getName() {
            return "admin";
        }

        public String getAlias() {
            return "Administrator";
        }
    };

    public void assertCurFunctionAccessible(String funcId) {
        // the signed-in user is an administrator
    }

    public IUser getCurrentUser() {
        return user;
    }
}
