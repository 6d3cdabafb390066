package com.lansavio.push;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class PBJobServiceBase extends JobService {

	@Override
	public boolean onStartJob(final JobParameters jobParameters) {
		// Jobs without extras finish at once with no background work.
		if (jobParameters.getExtras() != null) {
			final JobService jService = this;
			new Thread(new Runnable() {
				@Override
				public void run() {
					startProcessing(jService, jobParameters);
					// The job ends without a reschedule once processing returns; an exception in
					// processing skips this call.
					jobFinished(jobParameters, false);
				}
			}, "OS_JOBSERVICE_BASE").start();

			// The work goes on in the background thread, which finishes the job
			return true;
		}

		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// Returning true asks the system to reschedule a job stopped before it finished.
		return true;
	}

	/**
	 * Note: This is called from a non-main thread.
	 */
	abstract void startProcessing(JobService jobService, JobParameters parameters);
}
