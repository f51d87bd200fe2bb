/*
 * Wraps one milestone FormEvent, built from the request's sub_type parameter with the TM trigger
 * and the current time, into an AnalyticsPayload whose formEvents is an immutable single-element
 * list.
 */
package com.fendenor.onboarding.analytics;

import com.konylabs.middleware.controller.DataControllerRequest;

import java.util.Collections;
import java.util.Date;

public class BuildMilestonePayload {
	  public AnalyticsPayload buildPayload(DataControllerRequest request){
	         
	        AnalyticsPayload.FormEvent event = new AnalyticsPayload.FormEvent();
	        event.event_type = AnalyticsPayload.FormEvent.EventType.M;
	        event.setSubType(request.getParameter("sub_type"));
	        event.trigger = AnalyticsPayload.FormEvent.Trigger.TM;
	        event.time_created = new Date();
	        
	    	AnalyticsPayload payload = new AnalyticsPayload();
	        payload.formEvents = Collections.singletonList(event);
	        return payload;
	    }
	    
	}
