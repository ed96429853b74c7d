/*
 * Resolves a configuration value through an external resolver before it is used. When the resolver
 * reports that the value needs resolution, it is resolved inside the resolver's secured executor;
 * otherwise it is returned unchanged. MongoClientUtil passes the string connection fields through
 * here.
 */
package com.zenriza.addons.mongodb.action;

import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.semarchy.xdi.engine.common.exceptions.SecretStatementException;

public class ExternalValueResolverMongoDBHelper {
    public static String resolve(String valueToResolve, IExternalValueResolver resolver) throws Exception {
        if (resolver.needResolution(valueToResolve)) {
            return resolver.executeSecured(new IExternalValueResolver.SecuredRunnerWithResut<String>() {
                // The failure this secured runner reports is a SecretStatementException.
                public Exception getFailure() {
                    return new SecretStatementException();
                }

                @Override
                public String runWithResult() throws Exception {
                    return resolver.resolve(valueToResolve);
                }
            });
        } else {
            return valueToResolve;
        }
    }
}
