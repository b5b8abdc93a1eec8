package quararix;

/**
 * Stand-in for the BI server's QuararixException: the message is the error code's text, with an optional detail.
 */
public class QuararixException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String detail;

    public QuararixException(Enum<?> code) {
        super(code.toString());
    }

    public QuararixException(Enum<?> code, Throwable cause) {
        super(code.toString(), cause);
    }

    public QuararixException setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public String getDetail() {
        return detail;
    }
}
