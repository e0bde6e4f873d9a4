;; Holds the scope string a token needs for read access to the REST API.
(ns ixravan.features.api.scopes
  "Token scopes of the REST API.")

(def restapi-read "restapi.read")
