/*
 * Queue entry pairing a popup type key with a priority and a payload that the factory receives
 * when the popup is built. Equality and hash use type and priority only, so two entries differing
 * only in data count as duplicates.
 */
package com.meldatra.house.component.popup;

public class PopupEntity {

    private String type;

    private int priority;

    private Object data;

    public PopupEntity(String type, int priority, Object data) {
        this.type = type;
        this.priority = priority;
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PopupEntity that = (PopupEntity) o;

        return priority == that.priority && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + priority;
        return result;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Values above 100 are capped, so 150 becomes 100; negative values pass through unchanged,
        // and the constructor stores its argument without any capping.
        if (priority > 100) {
            this.priority = 100;
        } else {
            this.priority = priority;
        }
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "PopupEntity{" +
                "type='" + type + '\'' +
                ", priority=" + priority +
                ", data=" + data +
                '}';
    }
}
