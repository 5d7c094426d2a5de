/*
 * Declares one operation that turns a pipeline message into a resulting message.
 */
package com.galtaren.pipeline;

public interface PipelineController {
	PipelineMessage process(PipelineMessage msg);
}
