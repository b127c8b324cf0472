/*
 * Represents an API error both as a thrown Exception and as an error body decoded by Jackson. The
 * @JsonCreator constructor binds error_code and message, other JSON keys fill the public fields
 * directly, and unknown keys are ignored. Validation failures arrive under form_errors, whose
 * field_errors object holds an array of messages per input field.
 */
package com.elrelix.api.ws;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
/** {@link APIException} uses a {@link #errorCode} to describe the error.
 *         <br>
 *         An {@link APIException} may be generated through: a decoded response by Jackson or an
 *         {@link Exception}.*/
public class APIException extends Exception {

    private static final long serialVersionUID = 4869741128441615773L;
    @JsonProperty("error_code")
    public int errorCode;

    @JsonProperty("error_code_name")
    public String errorCodeName;

    /**
     * Stays -1 unless the decoded JSON carries http_status_code, because neither constructor sets
     * it.
     */
    @JsonProperty("http_status_code")
    public int httpCode = -1;

    public String message;

    /**
     * Defaults to "app"; a "type" key in decoded JSON replaces it.
     */
    public String type = "app";

    @JsonProperty("extended_message")
    public String extendedMessage;

    @JsonProperty("info_url")
    public String infoUrl;

    @JsonProperty("form_errors")
    public FormErrors formErrors;

    @JsonCreator
    public APIException(@JsonProperty("error_code")int errorCode, @JsonProperty("message")String message) {
        // Passing the message to super keeps getMessage() equal to the public message field.
        super(message);
        this.message = message;
        this.errorCode = errorCode;
    }

    /**
     * The message field stays null here, so getMessage() comes from the wrapped exception.
     */
    public APIException(int errorCode, Exception e) {
        super(e);
        this.errorCode = errorCode;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FormErrors implements Serializable {

        public String form_errors;

        @JsonProperty("field_errors")
        public FieldError fielsErrors;
    }

    /**
     * Each array holds the messages for one form field, with author_email and author_name bound
     * through renamed keys.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldError implements Serializable {
        public String[] username;
        public String[] password;
        public String[] password_new;
        public String[] email;
        public String[] occupation;
        public String[] location;
        public String[] details;
        public String[] summary;
        public String[] body;
        @JsonProperty("author_email")
        public String[] authoremail;
        @JsonProperty("author_name")
        public String[] authorname;
    }

}
