package quararix.metadata.assist;

import java.util.List;

/**
 * Stand-in for the BI server's referenced resource: the ids it refers to, its content and its path.
 */
public class RefResource {

    private final List<String> refIdList;
    private final String content;
    private final String path;

    public RefResource(List<String> refIdList, String content, String path) {
        this.refIdList = refIdList;
        this.content = content;
        this.path = path;
    }

    public List<String> getRefIdList() {
        return refIdList;
    }

    public String getContent() {
        return content;
    }

    public String getPath() {
        return path;
    }
}
