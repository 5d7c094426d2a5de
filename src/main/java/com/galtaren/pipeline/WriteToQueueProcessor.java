/*
 * Pipeline step that appends each message to a queue chosen per message by a QueueResolver, then
 * returns the message unchanged so the chain continues.
 */
package com.galtaren.pipeline;

import java.util.Queue;

public class WriteToQueueProcessor extends Processor
{
    private QueueResolver queResolver = null;

    public WriteToQueueProcessor(QueueResolver resolver)
    {
        queResolver = resolver;
    }

    @Override
    public PipelineMessage process(PipelineMessage request)
    {
        Queue<PipelineMessage> queue = queResolver.getQueue(request);
        queue.add(request);
        return request;
    }

    public static interface QueueResolver
    {
        Queue<PipelineMessage> getQueue(PipelineMessage request);
    }
}
