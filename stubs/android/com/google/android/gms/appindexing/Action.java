// Stand-in for Google Play services' App Indexing Action: an action type with its object and status.
package com.google.android.gms.appindexing;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String type;
    private final Thing object;
    private final String status;

    Action(String type, Thing object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    @Override
    public String toString() {
        return "Action{type=" + type + ", object=" + object + ", status=" + status + "}";
    }

    public static final class Builder {
        private final String type;
        private Thing object;
        private String status;

        public Builder(String actionType) {
            this.type = actionType;
        }

        public Builder setObject(Thing thing) {
            this.object = thing;
            return this;
        }

        public Builder setActionStatus(String actionStatusType) {
            this.status = actionStatusType;
            return this;
        }

        /**
         * This stub builds even when setObject was never called and the object stays null; the
         * library's build() rejects that.
         */
        public Action build() {
            return new Action(type, object, status);
        }
    }
}
