/*
 * String keys naming the fields of a stored call record: phone number, call type, duration, epoch
 * time, and separate date, time and day values.
 */
package com.motorola.smartcardock.phone;

public interface FavoriteContactsDBColumns{
    static final String _ID = "_id";
    static final String PHONE_NUM = "phone_number";
    static final String CALL_TYPE = "call_type";
    static final String CALL_DURATION = "call_duration";
    static final String EPOCH_TIME = "epoch_time";
    static final String CALL_DATE = "call_date";
    static final String CALL_TIME = "call_time";
    static final String CALL_DAY = "call_day";
}
