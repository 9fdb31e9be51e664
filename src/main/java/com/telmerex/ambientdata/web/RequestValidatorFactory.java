package com.telmerex.ambientdata.web;

import com.jaldeza.web.ambient.api.RequestValidator;
import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

/**
 * Creates request validator according to the configuration settings.
 */
public final class RequestValidatorFactory {

    /**
     * Holds only a static factory method, so no instances are created.
     */
    private RequestValidatorFactory() {
    }

    /**
     * Creates a new RequestValidator according with the current AmbientData configuration
     * @return RequestValidator or null if no request validator is configured
     * @throws com.telmerex.util.TelmerexReflectionException if can't load class
     */
    public static RequestValidator newRequestValidator() throws TelmerexReflectionException {
        AmbientDataConfig config = AmbientDataContext.getAmbientDataConfig();
        String requestValidatorClass = config.getRequestValidator();
        // An unset validator means no validation. Callers receive null and must check for it. The
        // class is instantiated with an empty argument array and cast to RequestValidator.
        if (requestValidatorClass != null) {
            return (RequestValidator) ReflectionUtil.loadClassInstance(requestValidatorClass, RequestValidator.class,
                    new Object[0]);
        }
        return null;
    }
}
