/*
 * Spring converter from a path string to EndpointPathParam; the source text is ignored and each
 * call returns a new default-constructed instance.
 */
package com.dradanex.boot.websocket.endpoint;

import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;

public class EndpointPathParamConvert implements Converter<String, EndpointPathParam> {

    @Override
    public EndpointPathParam convert(@NonNull String source) {
        return new EndpointPathParam();
    }

}
