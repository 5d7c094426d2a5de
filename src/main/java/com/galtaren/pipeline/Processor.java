/*
 * Base for pipeline steps: subclasses implement process, and each instance gets a logger named
 * after its concrete class.
 */
package com.galtaren.pipeline;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

/**
 * Represents a processor in a pipeline
 */
public abstract class Processor  {
    protected Log log = LogFactory.getLog(getClass().getName());

    public abstract PipelineMessage process(PipelineMessage msg);

    public boolean canProcess(PipelineMessage msg) {
        return true;
    }
}
