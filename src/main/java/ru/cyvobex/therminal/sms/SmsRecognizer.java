/*
 * Maps each command and reply to the text used by the old or new device protocol, chosen by the
 * boolean passed to each getter, and lists texts to be ignored. Callers test replies with
 * String.contains, so each value only needs to appear somewhere in the message.
 */
package ru.cyvobex.therminal.sms;

/**
 * Class that contains recognition logic for each type of SMS message from Therminal. In order to change format for each type
 * of SMS message, just change some values here and you won't have to change the logic in other part of code.
 *
 */
public class SmsRecognizer {

    private static final String ALARM_DOORS = "Doors";
    private static final String ALARM_HOOD = "Hood";

    private static final String START_SEND = "REL1 IMPULS";
    /**
     * START_OK begins with START_SEND, so a contains test for the send text would also match the
     * confirmation; replies are recognized by the longer OK text.
     */
    private static final String START_OK = "REL1 IMPULS OK";
    private static final String STOP_SEND = "REL2 IMPULS";
    private static final String STOP_OK = "REL2 IMPULS OK";

    private static final String V2_HEATER_ON = "Heater On";
    private static final String V2_HEATER_OFF = "Heater Off";
    private static final String V2_HEATER_ON_ACCEPTED = "HEATER ON: accepted";
    private static final String V2_HEATER_OFF_ACCEPTED = "HEATER OFF: accepted";
    private static final String V2_HEATING_FINISHED = "Heating finished";
    private static final String V2_HEATING_TERMINATED = "Heating terminated";

    private static final String VOLTAGE_REQUEST = "STATUS?";
    /**
     * Request and answer are the same text, so the voltage reply is recognized by containing the
     * command it answers.
     */
    private static final String VOLTAGE_ANSWER = "STATUS?";

    private static final String IGNORE_1 = "ASK BALANCE OK";
    private static final String IGNORE_2 = "ALARM MovTilt Sensor";
    private static final String IGNORE_3 = "Car-Online Registration FAILED";

    public static String getHeaterOn(boolean aNewVersion) {
        return aNewVersion ? V2_HEATER_ON : START_SEND;
    }

    public static String getHeaterOff(boolean aNewVersion) {
        return aNewVersion ? V2_HEATER_OFF : STOP_SEND;
    }

    public static String getHeaterOnAccepted(boolean aNewVersion) {
        return aNewVersion ? V2_HEATER_ON_ACCEPTED : START_OK;
    }

    /**
     * In the old protocol a finished heating is reported as the doors alarm and a terminated one
     * as the hood alarm.
     */
    public static String getHeatingFinished(boolean aNewVersion) {
        return aNewVersion ? V2_HEATING_FINISHED : ALARM_DOORS;
    }

    public static String getHeatingTerminated(boolean aNewVersion) {
        return aNewVersion ? V2_HEATING_TERMINATED : ALARM_HOOD;
    }

    public static String getHeaterOffAccepted(boolean aNewVersion) {
        return aNewVersion ? V2_HEATER_OFF_ACCEPTED : STOP_OK;
    }

    /**
     * Returns true when any of the three ignore phrases appears anywhere in the text.
     */
    public static boolean isInIgnored(String aSms) {
        return aSms.contains(IGNORE_1) || aSms.contains(IGNORE_2) ||
                aSms.contains(IGNORE_3);
    }

    public static String getVoltageRequest() {
        return VOLTAGE_REQUEST;
    }

    public static String getVoltageAnswer() {
        return VOLTAGE_ANSWER;
    }

}
