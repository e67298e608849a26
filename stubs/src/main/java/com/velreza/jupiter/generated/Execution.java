// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

public class Execution
{
	public Long executionID = 0L;
	public Long orderID = 0L;
}
