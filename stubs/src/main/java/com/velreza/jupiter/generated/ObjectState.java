// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

public enum ObjectState
{
	Open, PreOrderCompliance
}
