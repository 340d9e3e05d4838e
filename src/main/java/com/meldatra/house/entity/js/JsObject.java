package com.meldatra.house.entity.js;

/**
 * Base of the objects handed to JavaScript. It adds no properties, so fastjson serialises only the
 * subclass's own fields.
 */
public class JsObject {

    public JsObject() {
    }
}
