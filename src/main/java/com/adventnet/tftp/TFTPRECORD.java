package com.adventnet.tftp;

/**
* The TFTPRECORD table will be used to hold the values of TftpRecord primitive fields.
*/

public final class TFTPRECORD
{
        /**
         * Holds only constants, so no instance is ever created.
         */
        private TFTPRECORD()
        {
        }

        /**
         * The _IDX values below are one-based column positions, running from 1 to 4 in the order
         * listed.
         */
        public static final String TABLE="TftpRecord";
/**
* A corresponding "get" in output record. It is used to map the out record with in record.
*/
        public static final String RECORD_ID="RECORD_ID";

/**
* Index of RECORD_ID
*/
        public static final int RECORD_ID_IDX=1;
/**
* Specify the source file to be copied to the TFTP server.
*/
        public static final String SOURCE_FILE="SOURCE_FILE";

/**
* Index of SOURCE_FILE
*/
        public static final int SOURCE_FILE_IDX=2;
/**
* Specify the destination file where the source file has to be copied.
*/
        public static final String DESTINATION_FILE="DESTINATION_FILE";

/**
* Index of DESTINATION_FILE
*/
        public static final int DESTINATION_FILE_IDX=3;
/**
* Specify the mode of transferring a file
*/
        public static final String TRANSFER_MODE="TRANSFER_MODE";

/**
* Index of TRANSFER_MODE
*/
        public static final int TRANSFER_MODE_IDX=4;

}
