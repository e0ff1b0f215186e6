package com.dev.app.walid.alshami;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out process-wide distinct ids, for PendingIntent request codes. */
public final class IdGenerator
{
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator()
    {
    }

    public static int next()
    {
        return nextId.getAndIncrement();
    }
}
