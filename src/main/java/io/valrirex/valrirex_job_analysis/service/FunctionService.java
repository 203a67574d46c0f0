/*
 * Spring singleton holding one mutable boolean flag, initSwitch, false by default, with an
 * explicit getter and setter.
 */
package io.valrirex.valrirex_job_analysis.service;

import lombok.Data;

import org.springframework.stereotype.Service;

@Service
@Data
public class FunctionService {

	public boolean initSwitch = false;

	public void setInitSwitch(boolean type) {
		initSwitch = type;
	}

	public boolean getInitSwitch() {
		return initSwitch;
	}

}
