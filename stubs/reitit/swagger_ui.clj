;; Stand-in for reitit's Swagger UI handler, which no registry here serves: it serves the UI files
;; of the org.webjars swagger-ui jar under :path, with an initializer pointing the UI at :url.
(ns reitit.swagger-ui
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.string :as str]))

(def ^:private content-types
  {"html" "text/html" "css" "text/css" "js" "application/javascript" "png" "image/png"})

(defn- webjar-root []
  (let [props (doto (java.util.Properties.)
                (.load (io/reader (io/resource "META-INF/maven/org.webjars/swagger-ui/pom.properties"))))]
    (str "META-INF/resources/webjars/swagger-ui/" (.getProperty props "version") "/")))

(defn create-swagger-ui-handler [{:keys [path url config]}]
  (let [root (webjar-root)
        initializer (str "window.onload = function () { window.ui = SwaggerUIBundle("
                         (json/generate-string (merge {:url url :dom_id "#swagger-ui"} config))
                         "); };")]
    (fn [{:keys [uri request-method]}]
      (when (= :get request-method)
        (cond
          (#{path (str path "/")} uri)
          {:status 302 :headers {"Location" (str path "/index.html")} :body ""}
          (= uri (str path "/swagger-initializer.js"))
          {:status 200 :headers {"Content-Type" "application/javascript"} :body initializer}
          (str/starts-with? uri (str path "/"))
          (let [file (subs uri (inc (count path)))]
            (when-let [resource (and (not (str/includes? file "..")) (io/resource (str root file)))]
              {:status  200
               :headers {"Content-Type" (content-types (last (str/split file #"\.")) "application/octet-stream")}
               :body    (io/input-stream resource)})))))))
