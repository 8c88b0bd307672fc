/*
 * Turns validation results into a bad-request input error. Its message lists each field error as
 * the field then its message, comma separated, and object-level errors are left out.
 */
package run.halo.app.infra.exception;

import static java.util.stream.Collectors.joining;

import org.springframework.validation.Errors;
import org.springframework.web.server.ServerWebInputException;

public class RequestBodyValidationException extends ServerWebInputException {

    public RequestBodyValidationException(Errors errors) {
        super("Invalid request body: " + errors.getFieldErrors().stream()
            .map(error -> error.getField() + " " + error.getDefaultMessage())
            .collect(joining(", ")));
    }
}
