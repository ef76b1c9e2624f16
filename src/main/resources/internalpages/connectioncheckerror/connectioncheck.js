// Loads the site that could not be reached again.
function retryConnection() {
  window.location.href = '{urltoken}';
}
