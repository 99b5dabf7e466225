// Stand-in for the host platform's ServiceFactory, with only the members that this project calls.
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;
import standin.FormMeta;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == MetadataService.class) {
            return (T) (MetadataService) FormMeta::clientMeta;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
