// Called by the application with the error's texts once the page has loaded.
window.reportResult = function (title, message, code, retryLabel, homeLabel, mode, report) {
  document.getElementById('title').textContent = title;
  document.getElementById('message').textContent = message;
  document.getElementById('code').textContent = code;
  var retry = document.getElementById('retry'), home = document.getElementById('home');
  retry.textContent = retryLabel;
  retry.onclick = function () { history.back(); };
  home.textContent = homeLabel;
  home.onclick = function () { window.jx_SelectCustomer('', false); };
  if (report) { console.log('error reported: ' + mode + ' ' + code); }
};
