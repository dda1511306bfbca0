/*
 * A plain holder for the ads of one response; the list starts empty and is public and mutable.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import java.util.ArrayList;
import java.util.List;

public class Response {
    public List<AdsObject> ads = new ArrayList<>();
}
