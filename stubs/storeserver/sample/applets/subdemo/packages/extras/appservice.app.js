// The extras subpackage's part of the service.
