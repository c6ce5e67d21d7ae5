package com.adventnet.tftp;

/**
* The TFTPINTERACTIONSPEC table holds information about the InteractionSpec.
* This table will be used to hold the values of InteractionSpec's primitive fields.
*/

public final class TFTPINTERACTIONSPEC
{
        /**
         * Holds only constants, so no instance is ever created.
         */
        private TFTPINTERACTIONSPEC()
        {
        }

        /**
         * The _IDX values below are one-based column positions, running from 1 to 4 in the order
         * listed.
         */
        public static final String TABLE="TftpInteractionSpec";
/**
* A unique interaction id to map this interactionSpec with its associated talbles.
*/
        public static final String INTERACTION_ID="INTERACTION_ID";

/**
* Index of INTERACTION_ID
*/
        public static final int INTERACTION_ID_IDX=1;
/**
* Interaction verbs can be send, get, put and delete. These verbs will be used in the interaction between
* EIS and client.
*/
        public static final String INTERACTION_VERB="INTERACTION_VERB";

/**
* Index of INTERACTION_VERB
*/
        public static final int INTERACTION_VERB_IDX=2;
/**
* Get the function name from where this interaction will send the message or get the message.
*/
        public static final String FUNCTION_NAME="FUNCTION_NAME";

/**
* Index of FUNCTION_NAME
*/
        public static final int FUNCTION_NAME_IDX=3;
/**
* Set the max number of retries to be made when no response is got when sending a packet(DatagramPacket).
*/
        public static final String RETRIES="RETRIES";

/**
* Index of RETRIES
*/
        public static final int RETRIES_IDX=4;

}
