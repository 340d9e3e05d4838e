// Stand-in for the JPush SDK's operation result: the sequence, error code and alias of an alias request.
package cn.jpush.android.api;

public class JPushMessage {

    private int sequence;
    private int errorCode;
    private String alias;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
