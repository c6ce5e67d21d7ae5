package com.adventnet.tftp;

/**
* The packet opcodes of the Trivial File Transfer Protocol (RFC 1350)
* used by the tftp server and client.
*/

interface Tftp1350
{
	/**
	 * Each opcode is the first 16 bit field of a packet, big-endian.
	 */
	short RRQ = 1;
	short WRQ = 2;
	short ERROR = 5;
}
