package com.adventnet.tftp;

/**
* The TFTPSERVERPARAMS table holds the configuration parameters of the tftp server.
*/

public final class TFTPSERVERPARAMS
{
        /**
         * Holds only constants, so no instance is ever created.
         */
        private TFTPSERVERPARAMS()
        {
        }

        /**
         * The _IDX values below are one-based column positions, running from 1 to 5 in the order
         * listed.
         */
        public static final String TABLE="TftpServerParams";
/**
* Set the port number for the tftp server
*/
        public static final String PORT="PORT";

/**
* Index of PORT
*/
        public static final int PORT_IDX=1;
/**
* Set the root directory of the tftp server
*/
        public static final String ROOT_DIRECTORY="ROOT_DIRECTORY";

/**
* Index of ROOT_DIRECTORY
*/
        public static final int ROOT_DIRECTORY_IDX=2;
/**
* Set the timeout value of the server
*/
        public static final String TIMEOUT="TIMEOUT";

/**
* Index of TIMEOUT
*/
        public static final int TIMEOUT_IDX=3;
/**
* Set the number of retries allowed per packet
*/
        public static final String RETRIES="RETRIES";

/**
* Index of RETRIES
*/
        public static final int RETRIES_IDX=4;
/**
* Set the maximum allowed clients of the server
*/
        public static final String MAX_CLIENTS="MAX_CLIENTS";

/**
* Index of MAX_CLIENTS
*/
        public static final int MAX_CLIENTS_IDX=5;

}
