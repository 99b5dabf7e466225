// Stand-in for the host platform's MetadataService, with only the members that this project calls.
package kd.bos.service.metadata;

public interface MetadataService {

    /** The form's layout as the client receives it (JSON). */
    String loadClientFormMeta(String formId);
}
