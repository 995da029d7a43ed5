package org.lanrilin.velocity;

import org.apache.velocity.VelocityContext;
import org.lanrilin.context.ExecutionContext;

/**
 * Execution context property keys used by Velocity.
 */
public final class VelocityExecutionProp
{
    /**
     * The key property identifying a Velocity context.
     */
    public static final ExecutionContext.Property<VelocityContext> VELOCITY_CONTEXT =
        new ExecutionContext.Property<>("velocityContext", VelocityContext.class);

    /**
     * Hide utility class private constructor.
     */
    private VelocityExecutionProp()
    {
        // utility
    }
}
