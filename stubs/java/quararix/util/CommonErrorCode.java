package quararix.util;

/**
 * Stand-in for the BI server's common error codes (the ones the chart module throws).
 */
public enum CommonErrorCode {
    PLEASE_SELECT_DISPLAYNAME, RUNTME_FIELD_NOT_EXSIST;

    private static final MessageHelper HELPER = MessageHelper.getInstance(CommonErrorCode.class);

    @Override
    public String toString() {
        return HELPER.getMessage(this.name());
    }
}
