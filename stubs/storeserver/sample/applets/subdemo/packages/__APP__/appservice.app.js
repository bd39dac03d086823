// The main package's part of the service.
