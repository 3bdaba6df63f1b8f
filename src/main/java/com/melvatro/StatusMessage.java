package com.melvatro;

/**
 * A message a render run reports (a warning about the input, a resource that failed to load).
 */
public class StatusMessage {
}
