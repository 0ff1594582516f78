package com.obnonex.json.simple;

/**
 * Beans that support customized output of JSON text to a file or stream offer
 * this interface.
 */
public interface JSONAware {

    /**
     * @return JSON text
     */
    String toJSONString();

}
