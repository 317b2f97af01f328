package com.britelio.cramat_lib.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.britelio.cramat_lib.upload.Upload;

/**
 * Sends the pending records, as ServiceUpload does.
 */
public class UploadJobService extends JobService {
	
	/**
	 * Upload works on a thread of its own and tells nobody when it is done, so there is nothing to
	 * wait for here: the job ends at once (false), like ServiceUpload stops itself at once.
	 */
	@Override
	public boolean onStartJob(JobParameters params) {
		new Upload(getApplicationContext());
		return false;
	}
	
	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
