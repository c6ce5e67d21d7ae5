package com.adventnet.tftp;

/**
* The TFTPIPPARAMS table holds ip connection parameters.
* This table will be used to hold Ip specific values.
*/

public final class TFTPIPPARAMS
{
        /**
         * Holds only constants, so no instance is ever created.
         */
        private TFTPIPPARAMS()
        {
        }

        /**
         * IP_PARAMS_ID has the same column name as in TFTPCONNECTIONSPEC; that shared value links
         * a connection spec to its IP parameters.
         */
        public static final String TABLE="TftpIPParams";
/**
* Used to set the protocol to be used for connecting.
*/
        public static final String TRANSPORT_PROTOCOL="TRANSPORT_PROTOCOL";

/**
* Index of TRANSPORT_PROTOCOL
*/
        public static final int TRANSPORT_PROTOCOL_IDX=1;
/**
* A unique IpParamsId for mapping this IpParams with its associated table ConnectionSpec
*/
        public static final String IP_PARAMS_ID="IP_PARAMS_ID";

/**
* Index of IP_PARAMS_ID
*/
        public static final int IP_PARAMS_ID_IDX=2;
/**
* Set remote host name to authenticate the connection source.
*/
        public static final String REMOTE_HOST="REMOTE_HOST";

/**
* Index of REMOTE_HOST
*/
        public static final int REMOTE_HOST_IDX=3;
/**
* Set remote port number to connect.
*/
        public static final String REMOTE_PORT="REMOTE_PORT";

/**
* Index of REMOTE_PORT
*/
        public static final int REMOTE_PORT_IDX=4;

}
