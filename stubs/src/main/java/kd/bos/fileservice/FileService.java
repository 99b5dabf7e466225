// Stand-in for the host platform's FileService, with only the members that this project calls.
package kd.bos.fileservice;

public interface FileService {

    /** Stores the file and gives the path it is stored under. */
    String upload(FileItem item);
}
