#!/bin/sh
# Installs the offline Zsh bundle unpacked in $1 (Entware build $2) into /opt, sets the adam1
# prompt theme and makes /data/opt/bin/alicebridge-login, which starts Zsh, root's login shell.
set -eu
base=$1
arch=$2
[ -x /opt/bin/opkg ] || { echo "Zsh: сначала установите Entware"; exit 1; }
[ -x "$base/opt/bin/zsh" ] || { echo "Zsh: в $base нет распакованного комплекта ($arch)"; exit 1; }
cp -a "$base/opt/." /opt/
mkdir -p /data/opt/bin /data/opt/home /data/quasar/alicebridge-zsh
cat > /data/opt/bin/alicebridge-login <<'LOGIN'
#!/bin/sh
export HOME=/data/opt/home PATH=/opt/bin:/opt/sbin:$PATH
[ -x /opt/bin/zsh ] && exec /opt/bin/zsh -l "$@"
exec /bin/sh -l "$@"
LOGIN
chmod 755 /data/opt/bin/alicebridge-login
printf 'autoload -Uz promptinit\npromptinit\nprompt adam1\n' > /data/opt/home/.zshrc
sed -i 's#^\(root:[^:]*:[^:]*:[^:]*:[^:]*:[^:]*:\).*#\1/data/opt/bin/alicebridge-login#' /etc/passwd
touch /data/quasar/alicebridge-zsh/configured
rm -rf "$base"
echo "Zsh установлен; тема adam1; оболочка root: /data/opt/bin/alicebridge-login"
