package com.obnonex.json.simple.parser;

import java.util.List;
import java.util.Map;

/**
 * Lets a caller choose the Map and List types that hold parsed JSON objects and arrays.
 */
public interface ContainerFactory {

    /**
     *
     * @return A Map instance to store JSON object.
     */
    Map createObjectContainer();

    /**
     *
     * @return A List instance to store JSON array.
     */
    List creatArrayContainer();

}
