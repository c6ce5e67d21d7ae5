package com.adventnet.tftp;

/**
* The TFTPCONNECTIONSPEC table holds information about the ConnectionSpec.
* This table will be used to hold the values of ConnectionSpec primitive fields and the association values of
* ConnectionSpec.
*/

public final class TFTPCONNECTIONSPEC
{
        /**
         * Holds only constants, so no instance is ever created.
         */
        private TFTPCONNECTIONSPEC()
        {
        }

        /**
         * The _IDX values below are one-based column positions in this table.
         */
        public static final String TABLE="TftpConnectionSpec";
/**
* A unique connection id to map this ConnectionSpec with its associated IpParams
*/
        public static final String CONNECTION_ID="CONNECTION_ID";

/**
* Index of CONNECTION_ID
*/
        public static final int CONNECTION_ID_IDX=1;
/**
* IP_PARAMS_ID of TFTPIPPARAMS table.
*/
        public static final String IP_PARAMS_ID="IP_PARAMS_ID";

/**
* Index of IP_PARAMS_ID
*/
        public static final int IP_PARAMS_ID_IDX=2;

}
