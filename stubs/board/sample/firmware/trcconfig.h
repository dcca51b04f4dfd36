/*
 * Part of the simulated board stand-in: the trace recorder configuration of the sample
 * firmware that runs on the simulated board.
 */
#ifndef TRC_CONFIG_H
#define TRC_CONFIG_H

#define TRC_RECORDER_MODE_SNAPSHOT		0
#define TRC_RECORDER_MODE_STREAMING		1

/* Keep the trace in a RAM buffer on the target, read out by the debugger */
#define TRC_CFG_RECORDER_MODE TRC_RECORDER_MODE_SNAPSHOT

/* Number of events the snapshot buffer holds */
#define TRC_CFG_EVENT_BUFFER_SIZE		12

/* Trace task switches and kernel calls */
#define TRC_CFG_INCLUDE_READY_EVENTS	1
#define TRC_CFG_SCHEDULING_ONLY			0

#endif /* TRC_CONFIG_H */
