// Stands in for the 3D renderer bundle that ModelViewer's page loads (the real renderer is not part
// of this build): it fetches the active model from /model/scene.<format> and shows the format, the
// role and the byte size it received, instead of drawing the model.
(function () {
  var params = new URLSearchParams(location.search);
  var format = params.get("format") || "";
  var role = params.get("role") || "";
  document.getElementById("format").textContent = format.toUpperCase();
  document.getElementById("role").textContent = role;
  var size = document.getElementById("size");
  fetch("/model/scene." + encodeURIComponent(format))
    .then(function (response) {
      if (!response.ok) throw new Error("HTTP " + response.status);
      return response.arrayBuffer();
    })
    .then(function (buffer) { size.textContent = buffer.byteLength + " bytes"; })
    .catch(function (error) {
      size.textContent = "No s’ha pogut carregar el model";
      console.error("scene: " + error.message);
    });
})();
