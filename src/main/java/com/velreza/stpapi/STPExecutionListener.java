/*
 * Callback that STPClient invokes for each execution while awaiting actions.
 */
package com.velreza.stpapi;

import com.velreza.jupiter.generated.Execution;

public interface STPExecutionListener
{
	public void processMessage( Execution execution);
}
