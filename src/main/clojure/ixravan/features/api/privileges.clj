;; Names the privilege string that grants read access to project configuration.
(ns ixravan.features.api.privileges)

(def project-configuration-read "api.project.configuration.read")
