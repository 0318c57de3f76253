// Stand-in for the host platform: what an operation asks the user before it goes on.
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private final String simpleMessage;

    public InteractionContext(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
