package com.velvatra.cloud;

import com.velvatra.common.CloudFile;

import java.util.List;

/**
 * A cloud drive as the file views use it. Every call returns at once; the listener is called on a
 * background thread when the work ends.
 */
public interface CloudInterface {
	// fills files with the entries of the folder at path ("/" is the top)
	void listFiles(String path, List<CloudFile> files, CloudOperationListener listener);

	// copies the drive file at path into the local file targetPath, reporting progress
	void downloadFile(String path, String targetPath, CloudOperationListener listener);

	void deleteFile(String path, CloudOperationListener listener);

	// stops the download under way: the part written is removed and the listener is not called
	void cancelCurrentOP();
}
