package com.pax.mposapi.constant;

/**
 * Holds only integer constants: transaction result codes and key-type selectors for the MPOS
 * module.
 */
public class MPosDefines {

    /**
     *     define for transaction result code
     *
     **/
    public static final int MPOS_TRANS_OK = 0x00;       //trans is ok

    public static final int MPOS_TRANS_CANCEL = 0x01;   //trans is cancel

    public static final int MPOS_TRANS_TIMEOUT = 0x02;  //trans is timeout

    public static final int MPOS_TRANS_ERR = 0x03;                      //trans is error

    /**
     * The PIN bypass code is 0x0101, outside the 0x00-0x03 result range, so it cannot collide with
     * them.
     */
    public static final int MPOS_PIN_BYPASS = 0x0101;                   //pin is none when process need input pin


    /**
     *     define for MPOS module which key
     *
     **/

    public static final byte Pin_Key = 1;

    /**
     * Key types are numbered from 1, so 0 matches none of them.
     */
    public static final byte Mac_Key = 2;

    public static final byte Des_Key = 3;

}
