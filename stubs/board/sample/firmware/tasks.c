/*
 * Part of the simulated board stand-in: a shortened kernel task source of the sample firmware
 * that runs on the simulated board.
 *
 * FreeRTOS V10.4.6
 */
#include <stdint.h>

#include "trcconfig.h"

/* Incremented on every tick interrupt */
volatile uint32_t xTickCount = 0;

/* Lowest amount of free stack seen, in words */
uint16_t uxStackHighWater = 0;

void vTaskIncrementTick(void)
{
	xTickCount++;
}
