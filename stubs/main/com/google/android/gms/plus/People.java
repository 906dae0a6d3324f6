// Stand-in for the Google+ interface of that name (see PlayServicesStandIn).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.PersonBuffer;

public interface People {
	interface LoadPeopleResult {
		Status getStatus();

		PersonBuffer getPersonBuffer();

		void release();
	}
}
