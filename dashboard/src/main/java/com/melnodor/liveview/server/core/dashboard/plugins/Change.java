/*
 * Pairs a plugin with the kind of change made to it, ADD, MODIFY or DELETE, and prints the pair as
 * a bracketed summary.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

class Change {

    static enum KIND {
        /**
         * Each kind carries a fixed number, ADD 2, MODIFY 1 and DELETE 0, which getValue returns.
         */
        ADD(2), MODIFY(1), DELETE(0);

        private int value;

        KIND(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Lower-cases the constant name, so MODIFY prints as "modify".
            return super.toString().toLowerCase();
        }
    }

    private KIND kind;

    private Plugin plugin;

    Change(KIND kind, Plugin plugin){
        this.kind = kind;
        this.plugin = plugin;
    }

    KIND getKind() {
        return this.kind;
    }

    Plugin getPlugin() {
        return this.plugin;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Change [kind=");
        builder.append(this.kind);
        builder.append(", plugin=");
        builder.append(this.plugin);
        builder.append("]");
        return builder.toString();
    }
}
